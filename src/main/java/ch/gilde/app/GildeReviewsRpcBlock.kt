package ch.gilde.app
