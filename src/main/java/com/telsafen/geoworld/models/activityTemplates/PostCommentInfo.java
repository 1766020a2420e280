/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.telsafen.geoworld.models.activityTemplates;

public class PostCommentInfo {
}
