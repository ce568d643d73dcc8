package nds.control.ejb.command;

/**
 * Stand-in for the Portal's Jasper cross-tab report (xls, pdf): written as ExecuteCxtab writes it.
 */
public class ExecuteJReport extends ExecuteCxtab {
}
