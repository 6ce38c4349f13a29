package unnamed;

final class AttLinearHTruncateVModel extends PropagationModel {

    @Override
    public final double attenuation(final DataSourceXmlParser horizontal, final DataSourceXmlParser vertical) {
        final double interpolationHPre = horizontal.firstValue * horizontal.second + horizontal.firstValue * horizontal.first;
        // The vertical sample's firstValue is used as it is, where the round variant uses round().
        // The sum converts from dB to linear.
        final double interpolationVPre = vertical.firstValue;
        return Math.pow(10.0, (interpolationHPre + interpolationVPre) / 10.0);
    }

    @Override
    public final String modelName() {
        return "attLinearHtruncateV";
    }

}
