package ch.dunes.web.webview.engine.nsutils;

/**
 * A library to add as a child of another library: the path of the target library's
 * specification, the id the child takes in it and the path of the child's specification.
 * Contributed through the HiveMind configuration of the SpecificationSourceImpl.
 */
public class InjectedLibrary
{
    private String target;
    private String id;
    private String source;

    public String getTarget()
    {
        return target;
    }

    public void setTarget(String target)
    {
        this.target = target;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getSource()
    {
        return source;
    }

    public void setSource(String source)
    {
        this.source = source;
    }
}
