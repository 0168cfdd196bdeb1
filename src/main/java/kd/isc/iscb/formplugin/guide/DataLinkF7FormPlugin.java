package kd.isc.iscb.formplugin.guide;

/**
 * A guide page that makes a system connection: the link of the page is picked (F7) or made by
 * the page; what the guide's link page does is its own.
 */
public class DataLinkF7FormPlugin extends GuideClickFormPlugin {
}
