/*
 * Serves a PNG picture of a workflow token as the Tapestry engine service "workflowTokenSchema".
 * getLink puts the token id into the URL as "id". service reads that id back, finds the token
 * through the requesting WebVisitor's user factory and streams WorkflowImageGenerator's output to
 * the response. The setters supply the response and link factory before use.
 */
package ch.dunes.vso.web.services;

import ch.dunes.model.workflow.WorkflowImageGenerator;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.web.webview.WebVisitor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.ClientAbortException;
import org.apache.hivemind.ApplicationRuntimeException;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.engine.IEngineService;
import org.apache.tapestry.engine.ILink;
import org.apache.tapestry.services.LinkFactory;
import org.jboss.logging.Logger;

public class WorkflowTokenSchemaService implements IEngineService {

   private static Logger log = Logger.getLogger(WorkflowTokenSchemaService.class);  
   
    /**
     * The name of the service.
     */
    public static final String SERVICE_NAME = "workflowTokenSchema";

    /**
     * The name of the id parameter.
     */
    public static final String PARAMETER_WORKFLOW_TOKEN_ID = "id";

    private HttpServletResponse response;
    private LinkFactory linkFactory;

    public void setResponse(HttpServletResponse response) {
      this.response = response;
    }

    public void setLinkFactory(LinkFactory linkFactory) {
      this.linkFactory = linkFactory;
    }

    public String getName() {
      return SERVICE_NAME;
    }

    /**
     * The parameter must be an Object[] that holds the token id String at index 0.
     */
    public ILink getLink(boolean post, Object parameter) {
      String workflowTokenId = (String) ((Object[]) parameter)[0];

      Map parameters = new HashMap();
      parameters.put(PARAMETER_WORKFLOW_TOKEN_ID, workflowTokenId);

      return linkFactory.constructLink(this, post, parameters, false);
    }

    public void service(IRequestCycle cycle) throws IOException {
        String workflowTokenId = cycle.getParameter(PARAMETER_WORKFLOW_TOKEN_ID);
        WebVisitor webVisitor = WebVisitor.getWebVisitor(cycle);
        
        WorkflowToken workflowToken = null;
        // Lookup errors are only logged and leave the token null.
        try {
            workflowToken = webVisitor.getUserFactory().getWorkflowTokenForId(workflowTokenId);
        } catch (Exception e) {
            log.warn("Error getting workflow token in WorkflowTokenSchemaService: " + e.getMessage());
        }

        // A missing token produces an empty, committed response with no content type.
        if (workflowToken == null) {
            log.warn("workflowToken is null");
            response.flushBuffer();
            return;
        }
        
        if (log.isDebugEnabled())
            logDebug("Get workflow token schema " + workflowToken.getId(), webVisitor.getUsername());

        OutputStream outstr = null;
        try {
            response.setContentType("image/png");
            outstr = response.getOutputStream();
          
            try {
                WorkflowImageGenerator.generateImage(workflowToken, outstr);
            } catch (IOException e) {
                log.error("Error getting workflow schema.");
                throw e;
            } catch (Exception e) {
                log.warn("Error getting workflow token schema: " + e.getMessage());
                throw new ApplicationRuntimeException(e);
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

    
    /**
     * Builds debug lines such as "WEB - admin - Get workflow token schema 42".
     */
    private void logDebug(String msg, String username) {
        log.debug("WEB - " + username + " - " + msg);
    }
}
