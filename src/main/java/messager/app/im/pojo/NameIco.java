package messager.app.im.pojo;

/** A sender's name and avatar URL; tag stays true until they are loaded. */
public class NameIco {
    public String name;
    public String ico;
    public boolean tag = true;

    @Override
    public String toString() {
        return "NameIco{name=" + name + ", ico=" + ico + ", tag=" + tag + "}";
    }
}
