// Stand-in for the IDE platform: the JSON file type.
package com.intellij.json;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.fileTypes.FileType;
import javax.swing.Icon;

/**
 * Implements FileType directly and has no language, unlike the platform's JsonFileType, which
 * extends LanguageFileType.
 */
public class JsonFileType implements FileType {
  public static final JsonFileType INSTANCE = new JsonFileType();

  protected JsonFileType() {
  }

  @Override
  public String getName() {
    return "JSON";
  }

  @Override
  public String getDescription() {
    return "JSON";
  }

  @Override
  public String getDefaultExtension() {
    return "json";
  }

  @Override
  public Icon getIcon() {
    return AllIcons.FileTypes.Json;
  }
}
