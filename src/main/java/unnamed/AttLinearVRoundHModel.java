package unnamed;

final class AttLinearVRoundHModel extends PropagationModel {

    @Override
    public final double attenuation(final DataSourceXmlParser lowerSite, final DataSourceXmlParser upperSite) {
        final double interpolationVPre = upperSite.firstValue * upperSite.second + upperSite.firstValue * upperSite.first;
        // The lower site adds round() unblended. The upper site's weighted dB value is added
        // before a single conversion to linear.
        final double interpolationHPre = lowerSite.round();
        return Math.pow(10.0, (interpolationHPre + interpolationVPre) / 10.0);
    }

    @Override
    public final String modelName() {
        return "attLinearVroundH";
    }

}
