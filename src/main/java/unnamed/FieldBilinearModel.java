package unnamed;

final class FieldBilinearModel extends PropagationModel {

    @Override
    public final double attenuation(final DataSourceXmlParser lowerSite, final DataSourceXmlParser upperSite) {
        // Each corner passes its dB sum divided by 20 through pow10. The corners are blended with
        // the same weight pairing as the other bilinear models, and the blend is squared on
        // return.
        final double field00 = AppUtils.pow10((lowerSite.firstValue + upperSite.firstValue) / 20.0);
        final double field01 = AppUtils.pow10((lowerSite.firstValue + upperSite.secondValue) / 20.0);
        final double field10 = AppUtils.pow10((lowerSite.secondValue + upperSite.firstValue) / 20.0);
        final double field11 = AppUtils.pow10((lowerSite.secondValue + upperSite.secondValue) / 20.0);
        final double field = field00 * lowerSite.second * upperSite.second + field10 * lowerSite.first * upperSite.second + field01 * lowerSite.second * upperSite.first + field11 * lowerSite.first * upperSite.first;
        return field * field;
    }

    @Override
    public final String modelName() {
        return "fieldBilinear";
    }

}
