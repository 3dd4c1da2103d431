// Stand-in for the IDE platform: highlighting passes, which the host runs for every open editor.
package com.intellij.codeHighlighting

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

abstract class TextEditorHighlightingPass(protected val myProject: Project, val document: Document) {
  /** The id under which the pass's factory was registered. */
  var id: Int = 0
    internal set

  abstract fun doCollectInformation(progress: ProgressIndicator)

  abstract fun doApplyInformationToEditor()
}

interface TextEditorHighlightingPassFactory {
  fun createHighlightingPass(file: PsiFile, editor: Editor): TextEditorHighlightingPass?
}

interface TextEditorHighlightingPassFactoryRegistrar {
  fun registerHighlightingPassFactory(registrar: TextEditorHighlightingPassRegistrar, project: Project)
}

/** The pass factories of a project, in the order the host runs them. */
class TextEditorHighlightingPassRegistrar internal constructor() {
  internal val factories = ArrayList<Pair<TextEditorHighlightingPassFactory, Int>>()

  /** Registers [factory] to run after the passes registered before it; returns its pass id. */
  fun registerTextEditorHighlightingPass(
    factory: TextEditorHighlightingPassFactory,
    runAfterCompletionOf: IntArray?,
    runAfterStartingOf: IntArray?,
    runIntentionsPassAfter: Boolean,
    forcedPassId: Int,
  ): Int {
    val id = if (forcedPassId > 0) forcedPassId else (factories.maxOfOrNull { it.second } ?: 100) + 1
    factories += factory to id
    return id
  }
}
