/*
 * Publishes watcher-condition-reached events for one plugin module onto the policy event bus
 * topic. The constructor opens the topic connection right away, and finalize closes it. The
 * connection therefore lasts until the object is garbage collected and finalized, not until some
 * explicit shutdown.
 */
package ch.dunes.vso.sdk.mbean;

import ch.dunes.jms.LocalPublisher;
import ch.dunes.vso.sdk.api.IPluginPublisher;
import ch.dunes.vso.sdk.jms.JMSMessageHelper;

import java.util.Properties;

import org.jboss.logging.Logger;

/**
 * Class which publishes plugin watcher events
 * directly onto the policy event bus topic.
 */
public class ScriptingSDKPluginPublisher implements IPluginPublisher {

  private static final Logger log = Logger.getLogger(ScriptingSDKPluginPublisher.class);

  /**
   * Where the publisher itself will post the results to
   */
  private LocalPublisher policyEventTopicPublisher;
  private String moduleName;

  public ScriptingSDKPluginPublisher(String moduleName) {
    this.moduleName = moduleName;
    start();
  }

  @Override
  protected void finalize() throws Throwable {
    // Disconnects before the superclass finalizer runs, releasing the connection that the
    // constructor opened.
    stop();
    super.finalize();
  }

  void start() {
    this.policyEventTopicPublisher = new LocalPublisher("PolicyEventBusTopic", false);
    this.policyEventTopicPublisher.connect();
  }

  void stop() {
    this.policyEventTopicPublisher.disconnect();
  }

  public void pushWatcherEvent(String id, Properties properties) {
    // Every message carries the module name given at construction, together with the watcher id
    // and its properties.
    JMSMessageHelper.generateWatcherConditionReachedMessage(policyEventTopicPublisher, moduleName, id, properties);
  }
}
