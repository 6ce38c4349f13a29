package unnamed;

final class AttLinearVTruncateHModel extends PropagationModel {

    @Override
    public final double attenuation(final DataSourceXmlParser horizontal, final DataSourceXmlParser vertical) {
        // The horizontal sample's firstValue is used as it is, without round(). The dB sum converts
        // to linear, so 30 dB gives 1000.
        final double interpolationHPre = horizontal.firstValue;
        final double interpolationVPre = vertical.firstValue * vertical.second + vertical.firstValue * vertical.first;
        return Math.pow(10.0, (interpolationHPre + interpolationVPre) / 10.0);
    }

    @Override
    public final String modelName() {
        return "attLinearVtruncateH";
    }

}
