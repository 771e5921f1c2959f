package TalviVia;

import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.ParameterList;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A parameter of a header value such as Content-Type.
 */
public class HeaderParameter {
    private String name;
    private String value;

    HeaderParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /** The parameters of a Content-Type value; none when it does not parse. */
    public static Vector parse(String contentType) {
        Vector parameters = new Vector();
        try {
            ParameterList list = new ContentType(contentType).getParameterList();
            for (Enumeration<String> names = list.getNames(); names.hasMoreElements();) {
                String name = names.nextElement();
                parameters.addElement(new HeaderParameter(name, list.get(name)));
            }
        } catch (Exception e) {
            // A value that does not parse has no parameters.
        }
        return parameters;
    }

    public boolean d(String parameterName) {
        return name.equalsIgnoreCase(parameterName);
    }

    public String b() {
        return value;
    }
}
