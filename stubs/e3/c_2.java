// Stand-in for a JSON library's object under a renamed name: json-simple's JSONObject (a Map).
package e3;

import org.json.simple.JSONObject;

public class c_2 extends JSONObject {
}
