package unnamed;

final class AttLinearVTruncateHModel extends PropagationModel {

    @Override
    public final double attenuation(final DataSourceXmlParser lowerSite, final DataSourceXmlParser upperSite) {
        // The lower site's firstValue is used as it is, without round(). The dB sum converts to
        // linear, so 30 dB gives 1000.
        final double interpolationHPre = lowerSite.firstValue;
        final double interpolationVPre = upperSite.firstValue * upperSite.second + upperSite.firstValue * upperSite.first;
        return Math.pow(10.0, (interpolationHPre + interpolationVPre) / 10.0);
    }

    @Override
    public final String modelName() {
        return "attLinearVtruncateH";
    }

}
