/*
 * Handles an options action by refreshing the options' browser, then showing the browser settings'
 * text in the options text field.
 */
package org.wellarel.melvatro.tools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PD4BrowserOptionsListener implements ActionListener {

    private final PD4Browser.PD4BrowserOptions options;

    PD4BrowserOptionsListener(PD4Browser.PD4BrowserOptions options) {
        this.options = options;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // The refresh runs first, so the text field gets the text as it stands afterwards.
        options.browser.refresh();
        options.textField.setText(options.browser.settings.text);
    }

}
