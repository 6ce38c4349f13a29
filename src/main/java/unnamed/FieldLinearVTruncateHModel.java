package unnamed;

final class FieldLinearVTruncateHModel extends PropagationModel {

    @Override
    public final double attenuation(final DataSourceXmlParser lowerSite, final DataSourceXmlParser upperSite) {
        // The lower site contributes firstValue unrounded. Both upper values are converted to
        // linear before blending.
        final double linearPowerLow = Math.pow(10.0, (lowerSite.firstValue + upperSite.firstValue) / 10.0);
        final double linearPowerHigh = Math.pow(10.0, (lowerSite.firstValue + upperSite.secondValue) / 10.0);
        return linearPowerLow * upperSite.second + linearPowerHigh * upperSite.first;
    }

    @Override
    public final String modelName() {
        return "fieldLinearVtruncateH";
    }

}
