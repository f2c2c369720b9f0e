// Stands in for the guide and help web site (https://guide.example/...): its pages are files under stubs/data/guide.
package stubs;

/** Serves https://guide.example/<path> from stubs/data/guide/<path>, 404 for a page that isn't there. */
final class GuideSite {
    private GuideSite() {}

    static void register() {
        StubServers.host("guide.example", exchange -> StubServers.serveFile(exchange, "/guide" + exchange.getRequestURI().getPath()));
    }
}
