/*
 * Repository item type for custom plist commands, adding no fields to RepositoryItemBase.
 */
package com.belrorel.entities;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Repository item holding a custom iOS MDM plist command.")
public class CustomPlistItem extends RepositoryItemBase {
}
