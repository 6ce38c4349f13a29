/*
 * Keeps the site's province option in step with provinceField and marks the project modified on
 * each differing, non-empty value.
 */
package unnamed;

final class ProvinceListener extends TextChangeListener
{
    private ProjectPanel projectPanel;
    private SiteInfoPanel panel;

    ProvinceListener(SiteInfoPanel panel, ProjectPanel projectPanel) {
        this.panel=panel;
        this.projectPanel=projectPanel;
    }

    @Override
    public final void onTextChanged()
    {
        if (!panel.listening)
            return;
        final String province = panel.provinceField.getText();
        // For example, with "MI" stored, typing "MI" again changes nothing, while typing "TO"
        // stores "TO" and sets the flag.
        if (panel.site!= null && province != null && !province.isEmpty() && !panel.site.getOptions().getString("province").equals(province)) {
            panel.site.getOptions().put("province", province);
            projectPanel.modified =true;
        }
    }
}
