package unnamed;

final class FieldLinearHTruncateVModel extends PropagationModel {

    @Override
    public final double attenuation(final DataSourceXmlParser lowerSite, final DataSourceXmlParser upperSite) {
        // The upper site contributes firstValue. Blending happens after the conversion to linear,
        // not in dB.
        final double linearPowerLow = Math.pow(10.0, (lowerSite.firstValue + upperSite.firstValue) / 10.0);
        final double linearPowerHigh = Math.pow(10.0, (lowerSite.secondValue + upperSite.firstValue) / 10.0);
        return linearPowerLow * lowerSite.second + linearPowerHigh * lowerSite.first;
    }

    @Override
    public final String modelName() {
        return "fieldLinearHtruncateV";
    }

}
