package unnamed;

final class AttLinearHRoundVModel extends PropagationModel {

    @Override
    public final double attenuation(final DataSourceXmlParser horizontal, final DataSourceXmlParser vertical) {
        // The vertical sample adds its round() value unblended. The sum stays in dB until the
        // single conversion to linear.
        final double interpolationHPre = horizontal.firstValue * horizontal.second + horizontal.firstValue * horizontal.first;
        final double interpolationVPre = vertical.round();
        return Math.pow(10.0, (interpolationHPre + interpolationVPre) / 10.0);
    }

    @Override
    public final String modelName() {
        return "attLinearHroundV";
    }

}
