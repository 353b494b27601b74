/*
 * Three block-delete modes: commit, tentative or none.
 */
package com.talrotix.keyboard.ime

enum class BlockDelete { COMMIT, TENTATIVE, NONE }
