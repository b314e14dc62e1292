package com.oracle.cie.gdr.locale;

/**
 * A locale a component file map may target, such as "fr" or "pt_BR": the type the callers name for
 * their target locales, of which they name none.
 */
public class LocaleInfoHolder
{
}
