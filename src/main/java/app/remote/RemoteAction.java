/*
 * Pairs a server action name, sent as request_action, with the class that the reply's result text
 * is parsed into. The constants are the predefined actions.
 */
package app.remote;

public class RemoteAction <ReturnType> {

    public static final RemoteAction<Void> voidAction = new RemoteAction<>("r", Void.class);
    public static final RemoteAction<String> addCrash = new RemoteAction<>("app-crash.add", String.class);
    /**
     * String[] makes parseArrayOrValue read the result as a JSON array of strings.
     */
    public static final RemoteAction<String[]> addCrashes = new RemoteAction<>("app-crashes.add", String[].class);

    private String name = "";

    private Class<ReturnType> returnTypeClass;


    public RemoteAction(String name, Class<ReturnType> returnTypeClass) {
        this.name = name;
        this.returnTypeClass = returnTypeClass;
    }


    public String getName() {
        return name;
    }

    public Class<ReturnType> getReturnTypeClass() {
        return returnTypeClass;
    }


    @Override public String toString() {
        return "Action{" +
                "name='" + name + '\'' +
                ", returnTypeClass=" + returnTypeClass +
                '}';
    }
}
