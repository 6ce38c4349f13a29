package unnamed;

final class PowerLinearHRoundVModel extends PropagationModel {

    @Override
    public final double attenuation(final DataSourceXmlParser horizontal, final DataSourceXmlParser vertical) {
        // The vertical sample is fixed at round(), and the horizontal sample's values are converted
        // to linear before blending. The result is computed exactly as in FieldLinearHRoundVModel.
        final double interpolationVPre = vertical.round();
        final double linearPowerLow = Math.pow(10.0, (horizontal.firstValue + interpolationVPre) / 10.0);
        final double linearPowerHigh = Math.pow(10.0, (horizontal.secondValue + interpolationVPre) / 10.0);
        return linearPowerLow * horizontal.second + linearPowerHigh * horizontal.first;
    }

    @Override
    public final String modelName() {
        return "powerLinearHroundV";
    }

}
