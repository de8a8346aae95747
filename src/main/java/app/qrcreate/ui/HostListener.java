/*
 * Lets a screen reach the host's toolbar, result mode and navigation.
 */
package app.qrcreate.ui;

import androidx.appcompat.widget.Toolbar;

public interface HostListener {
    Toolbar getToolbar();

    void setResultMode(boolean resultMode);

    void setNavigationVisible(boolean visible);
}
