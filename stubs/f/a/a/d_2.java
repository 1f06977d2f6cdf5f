// Stand-in for the CookieBar library's action listener (no registry serves it): see b.
package f.a.a;

public interface d_2 {
    void onClick();
}
