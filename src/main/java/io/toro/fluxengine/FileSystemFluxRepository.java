/*
 * Stores each flux as one file in a directory, named by the flux name and read and written through
 * the given Jackson ObjectMapper. Reads, deletes and counts log IO failures and return an empty
 * result, false or 0, while save throws a RuntimeException. Names are resolved against the
 * directory with Path.resolve.
 */
package io.toro.fluxengine;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import io.toro.fluxengine.model.Flux;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FileSystemFluxRepository implements FluxRepository {

	private final Logger logger = LoggerFactory.getLogger(FileSystemFluxRepository.class);

	private final Path directory;
	private final ObjectMapper mapper;

	public FileSystemFluxRepository(final Path directory,
									final ObjectMapper mapper) {
		this.directory = Preconditions.checkNotNull(directory, "null directory");
		this.mapper = Preconditions.checkNotNull(mapper, "null mapper");
	}

	@Override
	public Optional<Flux> findByName(final String fluxName) {
		final Path target = directory.resolve(fluxName);
		// A missing file gives an empty result, not an exception.
		if (Files.notExists(target)) return Optional.empty();
		try {
			// A file that cannot be read or parsed is logged and treated as absent.
			final Flux flux = mapper.readValue(Files.newInputStream(target), Flux.class);
			return Optional.of(flux);
		} catch (IOException e) {
			logger.error("Failed to load flux '" + target + "'" + e.getMessage());
			return Optional.empty();
		}
	}

	@Override
	public Map<String, Flux> findAll() {
		final Map<String, Flux> all = new HashMap<>();
		try {
			// A missing directory gives an empty map.
			if (Files.notExists(directory)) return all;
			// Use Files.walk(), traverse the path to a depth of 1 (this directory only)
			try (Stream<Path> paths = Files.walk(directory, 1)) {
				// Depth 1 with the regular-file filter skips subdirectories. Map keys are file
				// names, and a file that fails to load is logged and left out while the rest are
				// kept.
				paths.filter(Files::isRegularFile)
						.forEach(path -> {
							try {
								final Flux flux = mapper.readValue(Files.newInputStream(path), Flux.class);
								all.put(path.getFileName().toString(), flux);
							} catch (IOException ex) {
								logger.warn("Failed to load flux '" + path + "', " + ex.getMessage());
							}
						});
			}
		} catch (IOException e) {
			logger.error("Failed to load flux definitions from '" + directory + "', ", e);
		}
		return all;
	}

	@Override
	public void save(final String fluxName,
					 final Flux flux) {
		final Path target = directory.resolve(fluxName);
		OutputStream os = null;
		try {
			// Parent directories and the file are created only when absent. newOutputStream
			// truncates by default, so an existing file is overwritten.
			if (Files.notExists(target)) {
				Files.createDirectories(target.getParent());
				Files.createFile(target);
			}
			os = new BufferedOutputStream(Files.newOutputStream(target));
			mapper.writeValue(os, flux);
			logger.debug("Flux added to repository file name=" + fluxName + ", flux name=" + flux.getName());
		} catch (IOException e) {
			throw new RuntimeException("Failed to save flux definition '" + fluxName + "'", e);
		} finally {
			// Also reached when opening failed, where os is still null.
			IOUtils.closeQuietly(os);
		}
	}

	@Override
	public boolean deleteByName(final String fluxName) {
		final Path target = directory.resolve(fluxName);
		try {
			// A missing file gives false, so deleting an absent flux is not an error.
			final boolean deleted = Files.deleteIfExists(target);
			if (deleted) {
				logger.debug("Flux deleted from repository name=" + fluxName);
			}
			return deleted;
		} catch (IOException e) {
			logger.error("Failed to delete flux '" + target + "'" + e.getMessage());
			return false;
		}
	}

	@Override
	public long size() {
		// Counts the regular files in this directory only, the fluxes that findAll reads.
		if (Files.notExists(directory)) return 0L;
		try (Stream<Path> paths = Files.walk(directory, 1)) {
			return paths.filter(Files::isRegularFile).count();
		} catch (IOException e) {
			// A walk failure is logged and counted as 0 rather than thrown.
			logger.error("Failed to walk directory: '" + directory + "' ", e);
			return 0L;
		}
	}
}
