package unnamed;

final class FieldLinearVTruncateHModel extends PropagationModel {

    @Override
    public final double attenuation(final DataSourceXmlParser horizontal, final DataSourceXmlParser vertical) {
        // The horizontal sample contributes firstValue unrounded. Both vertical values are
        // converted to linear before blending.
        final double linearPowerLow = Math.pow(10.0, (horizontal.firstValue + vertical.firstValue) / 10.0);
        final double linearPowerHigh = Math.pow(10.0, (horizontal.firstValue + vertical.secondValue) / 10.0);
        return linearPowerLow * vertical.second + linearPowerHigh * vertical.first;
    }

    @Override
    public final String modelName() {
        return "fieldLinearVtruncateH";
    }

}
