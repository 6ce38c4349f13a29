package unnamed;

final class FieldLinearVRoundHModel extends PropagationModel {

    @Override
    public final double attenuation(final DataSourceXmlParser horizontal, final DataSourceXmlParser vertical) {
        // The horizontal sample is fixed at round(). The vertical sample's two values are converted
        // to linear, then blended with vertical's weights.
        final double interpolationHPre = horizontal.round();
        final double linearPowerLow = Math.pow(10.0, (interpolationHPre + vertical.firstValue) / 10.0);
        final double linearPowerHigh = Math.pow(10.0, (interpolationHPre + vertical.secondValue) / 10.0);
        return linearPowerLow * vertical.second + linearPowerHigh * vertical.first;
    }

    @Override
    public final String modelName() {
        return "fieldLinearVroundH";
    }

}
