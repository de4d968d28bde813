// Stand-in for an ad network's banner size.
package unnamed;

public enum BannerAdSize {
    BANNER
}
