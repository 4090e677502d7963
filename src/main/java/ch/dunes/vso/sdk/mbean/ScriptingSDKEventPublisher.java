/*
 * Publishes plugin trigger and gauge events onto the policy event bus topic by handing one
 * LocalPublisher to JMSMessageHelper. The connection is opened only by start and closed by stop,
 * both package-private and driven by the ScriptingSDK service lifecycle. The push methods need
 * that connection, so they are meant to be called between start and stop.
 */
package ch.dunes.vso.sdk.mbean;

import ch.dunes.jms.LocalPublisher;
import ch.dunes.vso.sdk.api.IPluginEventPublisher;
import ch.dunes.vso.sdk.jms.JMSMessageHelper;

import java.util.Properties;

import org.jboss.logging.Logger;

/**
 * Class which publishes plugin trigger and gauge events
 * directly onto the policy event bus topic.
 */
public class ScriptingSDKEventPublisher implements IPluginEventPublisher {

  private static final Logger log = Logger.getLogger(ScriptingSDKEventPublisher.class);

  /**
   * Where the publisher itself will post the results to
   */
  private LocalPublisher policyEventTopicPublisher;
  /**
   * Set once by the constructor; ScriptingSDK passes "internal".
   */
  private String sessionID;

  public ScriptingSDKEventPublisher(String sessionID) {
    this.sessionID = sessionID;
  }

  void start() {
    // A new publisher is created on every start, so a start after stop opens a fresh connection
    // instead of reusing the old one.
    this.policyEventTopicPublisher = new LocalPublisher("PolicyEventBusTopic", false);
    this.policyEventTopicPublisher.connect();
  }

  void stop() {
    this.policyEventTopicPublisher.disconnect();
  }

  @Override
  public void pushTrigger(final String type, final String id, final String triggerName,
      final Properties additionalProperties) {
    // The helper builds the trigger message from the object's type, id and trigger name plus the
    // optional extra properties and sends it on the connected topic publisher.
    JMSMessageHelper.generateTriggerEventMessage(policyEventTopicPublisher, type, id, triggerName, additionalProperties);
  }

  @Override
  public void pushGauge(final String type, final String id, final String gaugeName, final String deviceName,
      final Double gaugeValue) {
    JMSMessageHelper.generateGaugeEventMessage(policyEventTopicPublisher, type, id, gaugeName, deviceName, gaugeValue);
  }
}
