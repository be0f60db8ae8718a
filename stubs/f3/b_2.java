// Stand-in for a JSON library's parser under a renamed name: json-simple's JSONParser; objects come back as e3.c_2.
package f3;

import e3.c_2;

import org.json.simple.JSONArray;
import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.util.List;
import java.util.Map;

public class b_2 {
    private static final ContainerFactory CONTAINERS = new ContainerFactory() {
        @Override
        public Map createObjectContainer() {
            return new c_2();
        }

        @Override
        public List creatArrayContainer() {
            return new JSONArray();
        }
    };

    /** Parses JSON text. */
    public Object f(String text) throws ParseException {
        return new JSONParser().parse(text, CONTAINERS);
    }
}
