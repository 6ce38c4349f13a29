package unnamed;

final class FieldLinearVRoundHModel extends PropagationModel {

    @Override
    public final double attenuation(final DataSourceXmlParser lowerSite, final DataSourceXmlParser upperSite) {
        // The lower site is fixed at round(). The upper site's two values are converted to linear,
        // then blended with upperSite's weights.
        final double interpolationHPre = lowerSite.round();
        final double linearPowerLow = Math.pow(10.0, (interpolationHPre + upperSite.firstValue) / 10.0);
        final double linearPowerHigh = Math.pow(10.0, (interpolationHPre + upperSite.secondValue) / 10.0);
        return linearPowerLow * upperSite.second + linearPowerHigh * upperSite.first;
    }

    @Override
    public final String modelName() {
        return "fieldLinearVroundH";
    }

}
