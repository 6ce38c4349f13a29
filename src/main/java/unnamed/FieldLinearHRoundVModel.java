package unnamed;

final class FieldLinearHRoundVModel extends PropagationModel {

    @Override
    public final double attenuation(final DataSourceXmlParser lowerSite, final DataSourceXmlParser upperSite) {
        // The upper site is fixed at round(). Only the lower site's two values are converted to
        // linear, and the results are blended with lowerSite's weights.
        final double interpolationVPre = upperSite.round();
        final double linearPowerLow = Math.pow(10.0, (lowerSite.firstValue + interpolationVPre) / 10.0);
        final double linearPowerHigh = Math.pow(10.0, (lowerSite.secondValue + interpolationVPre) / 10.0);
        return linearPowerLow * lowerSite.second + linearPowerHigh * lowerSite.first;
    }

    @Override
    public final String modelName() {
        return "fieldLinearHroundV";
    }

}
