/*
 * Streams a PNG picture of one workflow to the HTTP response as a Tapestry engine service. getLink
 * builds a URL that carries the workflow id as parameter "id". When that URL is requested, service
 * reads the id back, finds the workflow through the requesting WebVisitor's user factory and
 * passes the response stream to WorkflowImageGenerator. The setters must supply the response and
 * link factory before either method runs.
 */
package ch.dunes.vso.web.services;

import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowImageGenerator;
import ch.dunes.web.webview.WebVisitor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.ClientAbortException;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.engine.IEngineService;
import org.apache.tapestry.engine.ILink;
import org.apache.tapestry.services.LinkFactory;
import org.jboss.logging.Logger;

public class WorkflowSchemaService implements IEngineService {

   private static Logger log = Logger.getLogger(WorkflowSchemaService.class);  
   
    /**
     * The name of the service.
     */
    public static final String SERVICE_NAME = "workflowSchema";

    /**
     * The name of the id parameter.
     */
    public static final String PARAMETER_WORKFLOW_ID = "id";

    private HttpServletResponse response;
    private LinkFactory linkFactory;

    public void setResponse(HttpServletResponse response)
    {
      this.response = response;
    }

    public void setLinkFactory(LinkFactory linkFactory)
    {
      this.linkFactory = linkFactory;
    }

    public String getName()
    {
      return SERVICE_NAME;
    }

    /**
     * The parameter must be an Object[] whose first element is the workflow id String, or a
     * ClassCastException is thrown.
     */
    public ILink getLink(boolean post, Object parameter)
    {
      String workflowId = (String) ((Object[]) parameter)[0];

      Map parameters = new HashMap();
      parameters.put(PARAMETER_WORKFLOW_ID, workflowId);

      return linkFactory.constructLink(this, post, parameters, false);
    }

    public void service(IRequestCycle cycle) throws IOException
    {
        String workflowId = cycle.getParameter(PARAMETER_WORKFLOW_ID);
        WebVisitor webVisitor = WebVisitor.getWebVisitor(cycle);
        
        Workflow workflow = null;
        // A lookup failure is only logged, which leaves workflow null so the next check treats it
        // like an unknown id.
        try {
            workflow = webVisitor.getUserFactory().getWorkflowForId(workflowId);
        } catch (Exception e) {
            log.warn("Error getting workflow in WorkflowSchemaService: " + e.getMessage());
        }

        // For an unknown id the buffer is flushed with no content type or body, so the client gets
        // an empty response.
        if (workflow == null) {
            log.warn("workflow is null");
            response.flushBuffer();
            return;
        }
        
        if (log.isDebugEnabled())
            logDebug("Get workflow schema " + workflow.getId(), webVisitor.getUsername());

        OutputStream outstr = null;
        try {
            response.setContentType("image/png");
            outstr = response.getOutputStream();
          
            // An IOException from the generator is rethrown to the outer handlers. Any other
            // exception is only logged, and the stream is still flushed with whatever bytes were
            // written.
            try {
                WorkflowImageGenerator.generateImage(workflow, outstr);
            } catch (IOException e) {
                log.error("Error getting workflow schema.");
                throw e;
            } catch (Exception e) {
                log.error("Error getting workflow schema: " + e.getMessage());
            }
          
            outstr.flush();
            response.flushBuffer();
        } catch (ClientAbortException e) {
            if (log.isDebugEnabled()) {
                log.debug("The browser has aborted.");
            }
        } catch (IOException e) {
            log.error("Error when writting output.");
            throw e;
        }
    }

    
    private void logDebug(String msg, String username) {
        log.debug("WEB - " + username + " - " + msg);
    }
}
