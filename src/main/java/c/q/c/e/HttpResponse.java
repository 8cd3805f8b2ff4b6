package c.q.c.e;

/**
 * The body of a successful HTTP response, as text.
 */
public class HttpResponse {

    public final String body;

    public HttpResponse(String body) {
        this.body = body;
    }
}
