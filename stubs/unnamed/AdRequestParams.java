// Stand-in for an ad network's request: it carries nothing.
package unnamed;

public class AdRequestParams {
    public static class Builder {
        public AdRequestParams build() {
            return new AdRequestParams();
        }
    }
}
