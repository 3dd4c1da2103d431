// Stand-in for the IDE platform: a file type that the host does not open in its editor but hands to this type.
package com.intellij.openapi.fileTypes;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public interface INativeFileType extends FileType {
  boolean openFileInAssociatedApplication(Project project, VirtualFile file);

  boolean useNativeIcon();
}
