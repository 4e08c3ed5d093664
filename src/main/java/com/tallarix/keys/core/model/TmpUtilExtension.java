package com.tallarix.keys.core.model;

/**
 * The empty base class of the descriptor manager.
 */
public class TmpUtilExtension
{
}
