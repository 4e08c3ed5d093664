package com.tallarix.keys.core.model;

/**
 * The usage details of a license; the embedded manager keeps none.
 */
public class UserData
{
}
