/*
 * Empty type that is passed to the presenter's savePic together with a message.
 */
package common.app.im.model.entity;

public class ImPic {
}
