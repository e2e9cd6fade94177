/*
 * Command payload naming an Android package to launch, gated by PACKAGE_MANAGE, with a description
 * that embeds the stored name.
 */
package com.belrorel.entities.commands;

import viso.security.ACLConsts;

public class CommandStartPackage extends CommandData
{

  private static final long serialVersionUID = 1L;
  String packageName;

  public String getPackageName()
  {
    return packageName;
  }

  public void setPackageName(String packageName)
  {
    this.packageName = packageName;
  }

  /**
   * Same effect as setPackageName; both write the one packageName field.
   */
  public void setPackageID(String packageName)
  {
    this.packageName = packageName;
  }

  public CommandStartPackage()
  {

  }

  public CommandStartPackage(String packageID)
  {
    this.packageName = packageID;
  }

  @Override
  public CommandData genMockData()
  {
    return new CommandStartPackage("package name i.e com.bellalia.student");
  }

  @Override
  public String createDesc()
  {
    // A package name that was never set prints as null here.
    return "Launch app : " + packageName;
  }

  @Override
  public CommandRequirements getCommandRequirements()
  {
    // Restricts this command to the requirements built by createANDROID.
    return CommandRequirements.createANDROID();
  }

  @Override
  public ACLConsts.PermissionsAC1 getPermission()
  {
    return ACLConsts.PermissionsAC1.PACKAGE_MANAGE;
  }

}
