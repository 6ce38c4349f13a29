package unnamed;

final class FieldBilinearModel extends PropagationModel {

    @Override
    public final double attenuation(final DataSourceXmlParser horizontal, final DataSourceXmlParser vertical) {
        // Each corner passes its dB sum divided by 20 through pow10. The corners are blended with
        // the same weight pairing as the other bilinear models, and the blend is squared on
        // return.
        final double field00 = AppUtils.pow10((horizontal.firstValue + vertical.firstValue) / 20.0);
        final double field01 = AppUtils.pow10((horizontal.firstValue + vertical.secondValue) / 20.0);
        final double field10 = AppUtils.pow10((horizontal.secondValue + vertical.firstValue) / 20.0);
        final double field11 = AppUtils.pow10((horizontal.secondValue + vertical.secondValue) / 20.0);
        final double field = field00 * horizontal.second * vertical.second + field10 * horizontal.first * vertical.second + field01 * horizontal.second * vertical.first + field11 * horizontal.first * vertical.first;
        return field * field;
    }

    @Override
    public final String modelName() {
        return "fieldBilinear";
    }

}
