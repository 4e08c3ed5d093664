package com.tallarix.keys.core;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The library's messages, read from messages.properties beside this class.
 */
public class RKConsts
{

  /**
   * Loaded once, when the class is first used; if the bundle cannot be found, the class fails to
   * initialize.
   */
  private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("com.tallarix.keys.core.messages");

  /**
   * @param key the message's key.
   * @return the message.
   */
  public static String getMessage(String key) {
    // An unknown key throws MissingResourceException.
    return MESSAGES.getString(key);
  }

  /**
   * @param key the message's key.
   * @param args the values of the message's {0}, {1}, ...
   * @return the message with the values in it.
   */
  public static String getFormattedMessage(String key, Object[] args) {
    return MessageFormat.format(getMessage(key), args);
  }
}
