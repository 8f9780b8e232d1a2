package com.norbelio.pas.test;

/**
 * Parameter type of PaActivationManager.start2 and startWithDisplay. Every caller passes null and
 * the manager never reads it.
 */
public class TestPAServerMidlet {
}
