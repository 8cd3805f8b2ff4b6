package c.l.a.a.e;

import c.q.c.e.HttpResponse;

import rx.Observable;
import rx.functions.Func1;

/**
 * Maps a response to its body text, for the transformer that applies it.
 */
public class ResponseBodyFunc implements Func1<HttpResponse, String> {

    public ResponseBodyFunc(Observable.Transformer<HttpResponse, String> transformer) {
    }

    @Override
    public String call(HttpResponse httpResponse) {
        return httpResponse.body;
    }
}
