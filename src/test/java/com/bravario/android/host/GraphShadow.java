package com.bravario.android.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.net.HttpURLConnection;
import java.util.List;

/**
 * Facebook's Graph API: answers the "me" requests that the SDK sends to graph.facebook.com with the
 * fields asked for that the test's Facebook profile has, and the SDK reads that answer as it reads
 * Facebook's. Other Graph requests go out as before.
 */
@Implements(GraphResponse.class)
public class GraphShadow {

  /** The Facebook profile of the person signed in with Facebook, or null. */
  public static JSONObject profile;

  @Implementation
  protected static List<GraphResponse> fromHttpConnection(HttpURLConnection connection,
      GraphRequestBatch requests) throws Exception {
    GraphRequest request = requests.get(0);
    if (profile == null || requests.size() > 1 || !"me".equals(request.getGraphPath())) {
      return reflector(GraphResponseReflector.class).fromHttpConnection(connection, requests);
    }
    JSONObject answer = new JSONObject();
    for (String field : request.getParameters().getString("fields").split(",")) {
      String key = field.split("[.{]")[0];
      if (profile.has(key)) {
        answer.put(key, profile.get(key));
      }
    }
    // No connection: the SDK would ask it for the status code, and so go out to Facebook.
    return reflector(GraphResponseReflector.class)
        .createResponsesFromString(answer.toString(), null, requests);
  }

  @Resetter
  public static void reset() {
    profile = null;
  }

  @ForType(GraphResponse.class)
  interface GraphResponseReflector {
    @Static
    @Direct
    List<GraphResponse> fromHttpConnection(HttpURLConnection connection, GraphRequestBatch requests);

    @Static
    List<GraphResponse> createResponsesFromString(String raw, HttpURLConnection connection,
        GraphRequestBatch requests);
  }
}
