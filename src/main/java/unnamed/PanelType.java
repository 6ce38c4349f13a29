/*
 * Identifiers that panels return from getPanelType. Two panel classes can share one value: both
 * volume panels return RespectVolume.
 */
package unnamed;

public enum PanelType
{
	None,
	UNKNOWN,
	About,
	Calculate,
	CalculateCalibrate,
	Canvas,
	Config,
	Debug,
	Preesistenti,
	Progress,
	Project,
	QGIS,
	PreesistentiTable,
	ComuneChooser,
	DiffFields,
	ProjectButtons,
	ProjectTable,
	AboutBox,
	CalcPresets,
	CalcPreset,
	Wizard,
	RespectVolume,
	Query,
	ActivateCells,
	SetProtoOut,
	SetStatoParere,
	AdjustMeasurements,
	Alpha24
}
