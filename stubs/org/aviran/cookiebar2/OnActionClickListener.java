// Stand-in for the CookieBar library's action listener (no registry serves it): see CookieBar.
package org.aviran.cookiebar2;

public interface OnActionClickListener {
    void onClick();
}
