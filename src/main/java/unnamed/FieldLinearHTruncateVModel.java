package unnamed;

final class FieldLinearHTruncateVModel extends PropagationModel {

    @Override
    public final double attenuation(final DataSourceXmlParser horizontal, final DataSourceXmlParser vertical) {
        // The vertical sample contributes firstValue. Blending happens after the conversion to
        // linear, not in dB.
        final double linearPowerLow = Math.pow(10.0, (horizontal.firstValue + vertical.firstValue) / 10.0);
        final double linearPowerHigh = Math.pow(10.0, (horizontal.secondValue + vertical.firstValue) / 10.0);
        return linearPowerLow * horizontal.second + linearPowerHigh * horizontal.first;
    }

    @Override
    public final String modelName() {
        return "fieldLinearHtruncateV";
    }

}
