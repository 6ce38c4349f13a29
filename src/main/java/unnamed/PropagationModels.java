/*
 * Keeps one shared instance of each propagation model in a fixed order and lets callers pick a
 * model by position or by its modelName. The static block fills names once, parallel to models, so
 * names[i] describes models[i]. Static fields initialize in textual order, so models must be
 * declared after every model field and names after models. DEFAULT is the power bilinear instance
 * at index 11, and FALLBACK is the field bilinear one.
 */
package unnamed;

public final class PropagationModels {

	private static PropagationModel truncatePower = new TruncatePower();
	private static PropagationModel attBilinear = new AttBilinearModel();
	private static PropagationModel attLinearHRoundV = new AttLinearHRoundVModel();
	private static PropagationModel attLinearHTruncateV = new AttLinearHTruncateVModel();
	private static PropagationModel attLinearVRoundH = new AttLinearVRoundHModel();
	private static PropagationModel attLinearVTruncateH = new AttLinearVTruncateHModel();
	private static PropagationModel fieldBilinear = new FieldBilinearModel();
	private static PropagationModel fieldLinearHRoundV = new FieldLinearHRoundVModel();
	private static PropagationModel fieldLinearHTruncateV = new FieldLinearHTruncateVModel();
	private static PropagationModel fieldLinearVRoundH = new FieldLinearVRoundHModel();
	private static PropagationModel fieldLinearVTruncateH = new FieldLinearVTruncateHModel();
	public static final PropagationModel DEFAULT = new PowerBilinearModel();
	private static PropagationModel powerLinearHRoundV = new PowerLinearHRoundVModel();
	private static PropagationModel powerLinearHTruncateV = new PowerLinearHTruncateV();
	private static PropagationModel powerLinearVRoundH = new PowerLinearVRoundH();
	private static PropagationModel powerLinearVTruncateH = new PowerLinearVTruncateH();

	public static final PropagationModel FALLBACK = fieldBilinear;

	private static PropagationModel[] models = {
		truncatePower, attBilinear, attLinearHRoundV, attLinearHTruncateV, attLinearVRoundH, attLinearVTruncateH,
		fieldBilinear, fieldLinearHRoundV, fieldLinearHTruncateV, fieldLinearVRoundH, fieldLinearVTruncateH,
		DEFAULT, powerLinearHRoundV, powerLinearHTruncateV, powerLinearVRoundH, powerLinearVTruncateH,
	};

	private static final String[] names = new String[models.length];

	static {
		for (int i = 0; i < names.length; i++) {
			names[i] = models[i].modelName();
		}
	}

	/**
	 * Returns the registry's own array, not a copy.
	 */
	public static String[] getNames() {
		return names;
	}

	/**
	 * Valid indexes run from 0 to 15, in the order of models and names.
	 */
	public static PropagationModel get(int index) {
		return models[index];
	}

	/**
	 * Linear search: the first model whose name equals the argument wins, and an unknown name
	 * gives FALLBACK rather than null.
	 */
	public static PropagationModel fromName(String name) {
		for (int i = 0; i < names.length; i++) {
			if (name.equals(names[i]))
				return models[i];
		}
		return FALLBACK;
	}
}
