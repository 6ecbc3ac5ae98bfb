/*
 * Plain JVM checks of Function: the layout of the POST body with its token, and the key search in
 * searchInJson.
 */
package com.sydalor.datamatrixreader.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

public class FunctionTest {

    @Test
    public void postRequestSendsTheFieldsThenATokenOfTheSortedLowerCaseValues() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("ИСТИНА"));
        server.start();
        ArrayList<Param> params = new ArrayList<>(Arrays.asList(new Param("IsThisKeyCodeValid", ""), new Param("KeyUser", "AB12"), new Param("x", "1")));
        assertEquals("ИСТИНА", new Function().postRequest(server.url("/api.php").toString(), params));
        // The values "", "AB12" and "1" lower-cased and sorted give "", "1", "ab12". Joined, that
        // is "1ab12", and a fixed suffix is appended before the MD5. The token goes after the
        // fields, in their list order.
        assertEquals("IsThisKeyCodeValid=&KeyUser=AB12&x=1&token=" + Function.md5("1ab12YOUR_TOKEN_SALT"),
                server.takeRequest().getBody().readUtf8());
        server.shutdown();
    }

    @Test
    public void searchInJsonMatchesTheWholeKeyAfterAPartOfIt() {
        // "\"id\":" is found even though the text "\"uid\":", which contains it, comes first.
        assertEquals(true, new Function().searchInJson("{\"uid\":1,\"id\":{}}", "\"id\":"));
    }
}
