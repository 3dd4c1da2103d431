/*
 * Registers itself as a text-editor highlighting pass factory and creates one SARIF highlighting
 * pass per file and editor. No pass is created until the project's SARIF viewer service already
 * exists, so opening an editor never brings the service into existence.
 */
package com.intellij.sarif.viewer.editor

import com.intellij.codeHighlighting.TextEditorHighlightingPass
import com.intellij.codeHighlighting.TextEditorHighlightingPassFactory
import com.intellij.codeHighlighting.TextEditorHighlightingPassFactoryRegistrar
import com.intellij.codeHighlighting.TextEditorHighlightingPassRegistrar
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.sarif.viewer.service.SarifViewerProjectService

class SarifHighlightingPassFactory : TextEditorHighlightingPassFactory,
                                     TextEditorHighlightingPassFactoryRegistrar,
                                     DumbAware {

  override fun registerHighlightingPassFactory(registrar: TextEditorHighlightingPassRegistrar, project: Project) {
    // The null arguments give the pass no ordering dependency on other highlighting passes.
    registrar.registerTextEditorHighlightingPass(this, null, null, false, -1)
  }

  override fun createHighlightingPass(file: PsiFile, editor: Editor): TextEditorHighlightingPass? {
    val service = file.project.getServiceIfCreated(SarifViewerProjectService::class.java) ?: return null
    return SarifHighlightingPass(file, editor, service)
  }
}
