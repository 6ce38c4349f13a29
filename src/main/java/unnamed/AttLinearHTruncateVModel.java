package unnamed;

final class AttLinearHTruncateVModel extends PropagationModel {

    @Override
    public final double attenuation(final DataSourceXmlParser lowerSite, final DataSourceXmlParser upperSite) {
        final double interpolationHPre = lowerSite.firstValue * lowerSite.second + lowerSite.firstValue * lowerSite.first;
        // The upper site's firstValue is used as it is, where the round variant uses round(). The
        // sum converts from dB to linear.
        final double interpolationVPre = upperSite.firstValue;
        return Math.pow(10.0, (interpolationHPre + interpolationVPre) / 10.0);
    }

    @Override
    public final String modelName() {
        return "attLinearHtruncateV";
    }

}
