/*
 * Repository item type for DEP profiles, adding no fields to RepositoryItemBase.
 */
package com.belrorel.entities.depprofile;

import com.belrorel.entities.RepositoryItemBase;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Repository item holding an Apple DEP profile.")
public class DepProfileItem extends RepositoryItemBase {
}
