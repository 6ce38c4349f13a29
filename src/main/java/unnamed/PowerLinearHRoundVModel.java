package unnamed;

final class PowerLinearHRoundVModel extends PropagationModel {

    @Override
    public final double attenuation(final DataSourceXmlParser lowerSite, final DataSourceXmlParser upperSite) {
        // The upper site is fixed at round(), and the lower site's values are converted to linear
        // before blending. The result is computed exactly as in FieldLinearHRoundVModel.
        final double interpolationVPre = upperSite.round();
        final double linearPowerLow = Math.pow(10.0, (lowerSite.firstValue + interpolationVPre) / 10.0);
        final double linearPowerHigh = Math.pow(10.0, (lowerSite.secondValue + interpolationVPre) / 10.0);
        return linearPowerLow * lowerSite.second + linearPowerHigh * lowerSite.first;
    }

    @Override
    public final String modelName() {
        return "powerLinearHroundV";
    }

}
