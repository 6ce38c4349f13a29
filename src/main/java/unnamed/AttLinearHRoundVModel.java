package unnamed;

final class AttLinearHRoundVModel extends PropagationModel {

    @Override
    public final double attenuation(final DataSourceXmlParser lowerSite, final DataSourceXmlParser upperSite) {
        // The upper site adds its round() value unblended. The sum stays in dB until the single
        // conversion to linear.
        final double interpolationHPre = lowerSite.firstValue * lowerSite.second + lowerSite.firstValue * lowerSite.first;
        final double interpolationVPre = upperSite.round();
        return Math.pow(10.0, (interpolationHPre + interpolationVPre) / 10.0);
    }

    @Override
    public final String modelName() {
        return "attLinearHroundV";
    }

}
