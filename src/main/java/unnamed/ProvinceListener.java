package unnamed;

/**
 * Copies provinceField into the "province" option. Empty text is ignored, and an unchanged value
 * does not mark the project modified.
 */
final class ProvinceListener extends TextChangeListener
{
    private ProjectPanel project;
    private SiteInfoPanel panel;

    ProvinceListener(SiteInfoPanel panel, ProjectPanel project) {
        this.panel=panel;
        this.project=project;
    }

    @Override
    public final void onTextChanged()
    {
        if (!panel.listening)
            return;
        final String province = panel.provinceField.getText();
        if (panel.site!= null && province != null && !province.isEmpty() && !panel.site.getOptions().getString("province").equals(province)) {
            panel.site.getOptions().put("province", province);
            project.modified =true;
        }
    }
}
