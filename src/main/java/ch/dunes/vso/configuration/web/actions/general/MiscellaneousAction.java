package ch.dunes.vso.configuration.web.actions.general;

import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.Message;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.general.Config_General;

import com.opensymphony.xwork2.ModelDriven;

import org.apache.log4j.Logger;

/**
 * This class is the action that updates the technical configuration properties of the VSO
 */
public class MiscellaneousAction extends BaseAction implements ModelDriven<Config_General> {

    private static Logger log = Logger.getLogger(MiscellaneousAction.class);

    private static final long serialVersionUID = 1L;

    private Config_General cg = null;

    /**
     * This method gets the configuration settings when this action is called to display the DCF.
     */
    @Override
    public void prepare() throws Exception {
        super.prepare();

        VSOConfiguration vc = this.getConfig();
        ConfigurationEntry ce = vc.getConfigurationEntry("general");
        // ModelDriven hands this object to the framework so posted form fields are bound onto it;
        // it must be loaded here, before binding.
        this.cg = (Config_General) ce.getConfigElement();
    }

    @Override
    public String execute() throws Exception {
        log.debug("Executing GeneralSaveAction");

        // Persists whatever values were bound onto the model; the action reports success unless
        // this throws.
        cg.saveDunesProperties();

        addMessage(Message.NOTICE, getText("general.miscellaneous.save.success"));

        return "success";
    }

    @Override
    public Config_General getModel() {
        return this.cg;
    }

}
