package unnamed;

final class AttLinearVRoundHModel extends PropagationModel {

    @Override
    public final double attenuation(final DataSourceXmlParser horizontal, final DataSourceXmlParser vertical) {
        final double interpolationVPre = vertical.firstValue * vertical.second + vertical.firstValue * vertical.first;
        // The horizontal sample adds round() unblended. The vertical sample's weighted dB value is
        // added before a single conversion to linear.
        final double interpolationHPre = horizontal.round();
        return Math.pow(10.0, (interpolationHPre + interpolationVPre) / 10.0);
    }

    @Override
    public final String modelName() {
        return "attLinearVroundH";
    }

}
