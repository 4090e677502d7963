package ch.dunes.model.pkg.impexp;
